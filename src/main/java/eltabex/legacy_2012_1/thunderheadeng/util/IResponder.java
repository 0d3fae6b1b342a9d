package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Provides a way of prompting the user for a response.
 * The user will be presented with a list of options and
 * asked to select one.
 * @param <T> The type of response provided.
 */
public interface IResponder<T> {
   /**
    * Asks the user for a response.
    * The wording for the response depends on the <code>type</code> and <code>args</code>.
    * @param type The type of question the responder should ask.
    * @param args Any other arguments describing specifics about the warning.
    * @param opt Indicates which of the options should be selected as default.
    * If null, indicates that there is no default option.
    * @param options The list of options from which to select the response.
    * @return The selected option.
    */
   public T getResponse(Object type, Object args, T opt, T... options);
}
