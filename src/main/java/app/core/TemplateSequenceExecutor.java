/*
 * Template-callable sequence that filters its SequenceCommand entries by argument strings. It
 * returns a new executor with the same Environment that holds only the matching commands. Commands
 * with a value are tested by Matcher.matches against each argument. Commands without a value are
 * kept only when an argument equals their key.
 */
package app.core;

import freemarker.core.Environment;

import java.util.List;

public class TemplateSequenceExecutor extends SequenceModel implements ExecutableModel {
    public Environment environment;

    public TemplateSequenceExecutor(Environment environment) {
        super();
        this.environment = environment;
    }

    @Override
    public Object execute(List arguments) {
        if (arguments == null || arguments.isEmpty())
            return this;

        // Matches go into a fresh sequence, so this sequence is left unchanged.
        TemplateSequenceExecutor filtered = new TemplateSequenceExecutor(environment);
        for (int i = 0; i < size(); i++) {
            // Any element that is not a SequenceCommand makes this cast throw ClassCastException.
            SequenceCommand command = (SequenceCommand) get(i);

            String property = command.getKey();
            String value = command.getValue();

            // command matches if at least one argument matches
            if (value != null) {
                boolean matches = false;
                for (int j = 0; j < arguments.size(); j++) {
                    if (Matcher.matches((String) arguments.get(j), property, value, environment)) {
                        matches = true;
                        break;
                    }
                }
                if (!matches)
                    continue;
            }
            else if (!arguments.contains(property))
                continue;
            filtered.add(command);
        }
        return filtered;
    }
}
