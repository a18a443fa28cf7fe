package app.core;

import freemarker.core.Environment;

import java.util.List;

public class AppendBuiltin extends StringBuiltin {

    @Override
    public Result calculateResult(String baseString, Environment env) {
        return new AppendFunction(baseString);
    }

    public class AppendFunction implements Value {

        public String baseString;

        public AppendFunction(String baseString) {
            this.baseString = baseString;
        }

        @Override
        public Object exec(List args) throws NoSuchItemException {
            checkMethodArgCount(args, 1);
            String otherString = getStringMethodArg(args, 0);
            // Appends only when the base does not already end with the argument, e.g. "a.txt" plus
            // ".txt" stays "a.txt". An empty argument always returns the base.
            if (baseString.endsWith(otherString)) {
                return new SimpleStringModel(baseString);
            } else {
                return new SimpleStringModel(baseString + otherString);
            }
        }
    }
}
