package app.core;

public abstract class ValueSource extends Labeled {
    public Object eval(NumberModel eObjectModel) throws NoSuchItemException {
        return evalToString(eObjectModel);
    }

    public abstract String evalToString(NumberModel eObjectModel) throws NoSuchItemException;

    public abstract Object getVariable(String str, int i);

    public abstract boolean isEmptyValue();

    public abstract boolean isSpecialValue();
}
