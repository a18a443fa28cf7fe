/*
 * Builds a fixed pipeline when constructed: start mode 1, then resize 2, filter, resize 1.
 */
package app.core;

public class ProcessingPipeline extends PipelineBase {
    public ProcessingPipeline() {
        initPipeline();
    }

    public final void initPipeline() {
        setStartMode(1);

        addStage(new ResizeStage(2))
            .addStage(new FilterStage())
            .addStage(new ResizeStage(1));
    }

}
