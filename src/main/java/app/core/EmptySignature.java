/*
 * Supplies one shared Glide cache key that adds nothing to the disk cache digest.
 */
package app.core;

import com.bumptech.glide.load.Key;
import java.security.MessageDigest;

public final class EmptySignature implements Key{
  public static EmptySignature getInstance(){
    return INSTANCE;
  }

  /**
   * Writes no bytes, so the digest is left unchanged.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest digest) {
  }

  @Override
  public String toString(){
    return "EmptySignature";
  }

  public static final EmptySignature INSTANCE = new EmptySignature();
}
