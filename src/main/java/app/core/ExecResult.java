/*
 * Boolean template model with two shared constants: TRUE is an anonymous instance returning true,
 * and FALSE is a FalseResult.
 */
package app.core;

import freemarker.template.TemplateModel;

public interface ExecResult extends TemplateModel {

    ExecResult TRUE = new ExecResult() {
        public boolean getBooleanValue() {
            return true;
        }
    };
    ExecResult FALSE = new FalseResult();

    boolean getBooleanValue();
}
