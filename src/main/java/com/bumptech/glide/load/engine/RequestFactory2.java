package com.bumptech.glide.load.engine;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;
import java.util.Map;

public class RequestFactory2
{
  /**
   * Passes every argument to the EngineKey constructor unchanged and in the same order.
   */
  public EngineKey createRequest(Object paramObject, Key paramCharsets, int paramInt1, int paramInt2, Map<Class<?>, Transformation<?>> paramMap, Class<?> paramClass1, Class<?> paramClass2, Options paramCallback)
  {
    return new EngineKey(paramObject, paramCharsets, paramInt1, paramInt2, paramMap, paramClass1, paramClass2, paramCallback);
  }
}
