package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Object that carries a key issued by a KeyGenerator.
 */
public interface Keyable
{
    /**
     * KeyableObject introduces you to keys. Keys in general are
     * controlled by the KeyGenerator, which ensures uniqueness. This
     * interface is the way to use this class.
     */
    public void setKey(Integer key);
    public Integer getKey();
}
