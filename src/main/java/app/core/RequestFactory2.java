package app.core;

import java.util.Map;

public class RequestFactory2
{
  /**
   * Passes every argument to the Request3 constructor unchanged and in the same order.
   */
  public Request3 createRequest(Object paramObject, Charsets paramCharsets, int paramInt1, int paramInt2, Map<Class<?>, Converter2<?>> paramMap, Class<?> paramClass1, Class<?> paramClass2, Callback4 paramCallback)
  {
    return new Request3(paramObject, paramCharsets, paramInt1, paramInt2, paramMap, paramClass1, paramClass2, paramCallback);
  }
}
