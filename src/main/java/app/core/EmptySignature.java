package app.core;

import java.security.MessageDigest;

public final class EmptySignature implements Charsets{
  public static EmptySignature getInstance(){
    return INSTANCE;
  }

  /**
   * Adds no bytes, so any digest it updates stays unchanged.
   */
  @Override
  public void updateDigest(MessageDigest digest) {
  }

  @Override
  public String toString(){
    return "EmptySignature";
  }

  public static final EmptySignature INSTANCE = new EmptySignature();
}
