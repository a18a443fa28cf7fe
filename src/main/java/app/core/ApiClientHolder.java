package app.core;

public final class ApiClientHolder implements Api.ApiOptions.NoOptions, Api.ApiOptions {
}
