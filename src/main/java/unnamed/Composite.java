package unnamed;

/**
 * Base of every named item: the key is its tag, such as "seq", "Var" or an attribute's name.
 */
public class Composite {
	public String key;
}
