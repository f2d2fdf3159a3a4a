/*
 * Holds a text value, initially empty, under the given key and parses it on demand; getIntValue
 * returns Integer.MAX_VALUE whenever the text is not a decimal int.
 */
package unnamed;

public final class NumericValue extends Composite {

    public String text;

    public NumericValue(String name) {
        super();
        this.text = "";
        this.key = name;
    }

    public final int getIntValue() {
        int value = Integer.MAX_VALUE;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException nfe) {
        }
        return value;
    }

    public final String getText() {
        return text;
    }
}
