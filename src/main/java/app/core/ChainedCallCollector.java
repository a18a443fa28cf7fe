/*
 * Follows next() from the given call and adds each later call, but not the starting one, to a new
 * environment-bound sequence. It returns the sequence when next() yields null.
 */
package app.core;

import freemarker.core.Environment;

public class ChainedCallCollector extends Collector {
    @Override
    public Result collect(ChainedCall call, Environment environment) {
        ModelSequence sequence = new TemplateSequenceExecutor(environment);
        while (true) {
            ChainedCall model = call.next();
            if (model == null) {
                return sequence;
            }
            call = model;
            sequence.add(call);
        }
    }
}
