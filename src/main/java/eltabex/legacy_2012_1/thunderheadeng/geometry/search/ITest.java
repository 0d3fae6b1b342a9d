package eltabex.legacy_2012_1.thunderheadeng.geometry.search;

/**
 * Interface for checking whether a Bounding Box is in a container.
 */
public interface ITest<BBType>
{
  /**
   * Returns object indicating if current object is inside deep test region, 
   * surface test region, outside region, etc.
   */
  public Containment test(BBType bb);
}
