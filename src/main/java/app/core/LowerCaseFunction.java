package app.core;

import freemarker.core.Environment;

/**
 * Lowercases using the locale the environment provides rather than the default locale.
 */
public class LowerCaseFunction extends StringBuiltin {
    @Override
    public Result evaluate(String s, Environment environment) {
        return new SimpleStringModel(s.toLowerCase(environment.dy7cciBBTB()));
    }
}
