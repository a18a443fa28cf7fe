/*
 * Builder for ResultData starting from its default instance; the options argument is ignored.
 */
package app.core;

public final class ResultBuilder extends AbstractMessageBuilder<ResultData, ResultBuilder> implements MessageOrBuilder {

    public ResultBuilder(ResultOptions options) {
        super(ResultData.defaultInstance());
    }

}
