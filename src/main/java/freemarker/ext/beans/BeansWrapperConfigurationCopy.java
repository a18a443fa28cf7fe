/*
 * Holds the settings a bean wrapper is built from. Its key is the incompatibleImprovements
 * version, fixed at construction, which also sets the strictBeans default and seeds the
 * ClassIntrospectorBuilder kept in modelCache. Most properties are plain public fields read by
 * getters, but the model factory lives inside modelCache instead. Two configurations are equal,
 * and hash alike, only when every field matches, so they can serve as map keys. copy returns a
 * clone whose modelCache is cloned or shared depending on its flag.
 */
package freemarker.ext.beans;

import freemarker.template.ObjectWrapper;
import freemarker.template.Version;
import freemarker.template._TemplateAPI;
import freemarker.template._VersionInts;

public abstract class BeansWrapperConfigurationCopy
    implements Cloneable {
  /**
   * These public fields all feed equals and hashCode, so keep them unchanged while an instance is
   * a hash key.
   */
  public boolean exposeAll = false;
  /**
   * Final and non-null once the constructor's check passes, which lets equals and hashCode use it
   * without a null test.
   */
  public final Version incompatibleImprovements;
  public boolean strictBeans;
  /**
   * Compared and hashed as a plain int, and no range is enforced here.
   */
  public int exposureLevel = 0;
  public ObjectWrapper methodSorter = null;
  public boolean simpleMapWrapper = false;
  public boolean useCache = false;
  /**
   * Set by the constructor and replaced within this class only by copy, and equals and hashCode
   * call it without a null check.
   */
  public ClassIntrospectorBuilder modelCache;

  /**
   * Creates a new instance with the <tt>incompatibleImprovements</tt> and sets all other properties to the default
   * values.
   *
   * @param incompatibleImprovements See {#getIncompatibleImprovements()}.
   */
  public BeansWrapperConfigurationCopy(Version incompatibleImprovements) {
    // Passing false means the version is normalized before it is stored.
    this(incompatibleImprovements, false);
  }

  /**
   * Unless the flag is set, the given version is normalized before it is stored.
   */
  public BeansWrapperConfigurationCopy(Version incompatibleImprovements, boolean treatModifiedAsGeneralException) {
    // Validation sees the version as passed in, before any normalization.
    _TemplateAPI.checkVersionNotNullAndSupported(incompatibleImprovements);
    if (!treatModifiedAsGeneralException) {
      incompatibleImprovements = BeansWrapper.normalizeIncompatibleImprovementsVersion(incompatibleImprovements);
    }
    this.incompatibleImprovements = incompatibleImprovements;
    // Versions below the minimum get strict beans.
    strictBeans = this.incompatibleImprovements.intValue() < _VersionInts.V_2_3_27;
    // Built from the stored, possibly normalized version rather than the raw argument.
    modelCache = new ClassIntrospectorBuilder(incompatibleImprovements);
  }


  /**
   * Default is <tt>false</tt>
   */
  public boolean isExposeAll() {
    return exposeAll;
  }

  /**
   * Returns the model factory held by the model cache.
   */
  public MethodAppearanceFineTuner getModelFactory() {
    // Reads from modelCache, so after a shallow copy it reflects changes made through either
    // configuration.
    return modelCache.getMethodAppearanceFineTuner();
  }

  public boolean isSimpleMapWrapper() {
    return simpleMapWrapper;
  }

  /**
   * Sets the model factory on the model cache.
   */
  public void setModelFactory(MethodAppearanceFineTuner modelFactory) {
    // Without a copy that clones the cache, this also changes the model factory of configurations
    // sharing it.
    modelCache.setMethodAppearanceFineTuner(modelFactory);
  }


  /**
   * Clones this configuration; the model cache is cloned too when the flag is set.
   */
  public Object copy(boolean isBoundAlready) {
    try {
      // Object.clone copies every field, including the final incompatibleImprovements, without
      // running a constructor.
      BeansWrapperConfigurationCopy extendedClone = (BeansWrapperConfigurationCopy) super.clone();
      // super.clone() is shallow, so without the flag both objects share one model cache.
      if (isBoundAlready) {
        // The clone then owns its own builder, so setModelFactory on it leaves the original
        // untouched.
        extendedClone.modelCache = (ClassIntrospectorBuilder) modelCache.clone();
      }
      return extendedClone;
    } catch (CloneNotSupportedException e) {
      // Cloneable is implemented, so super.clone() is not expected to throw here.
      throw new RuntimeException("Failed to clone BeansWrapperConfiguration", e);
    }
  }

  public ObjectWrapper getMethodSorter() {
    return methodSorter;
  }


  /**
   * Returns if this object is equals to another one, including being in the same class and having equals properties.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // Exact class match: instances of different subclasses are never equal.
    if (getClass() != o.getClass()) {
      return false;
    }

    BeansWrapperConfigurationCopy bwConf = (BeansWrapperConfigurationCopy) o;
    // The version is compared by value through Version.equals.
    if (!this.incompatibleImprovements.equals(bwConf.incompatibleImprovements)) {
      return false;
    }
    if (this.exposeAll != bwConf.exposeAll) {
      return false;
    }
    if (this.strictBeans != bwConf.strictBeans) {
      return false;
    }
    if (this.exposureLevel != bwConf.exposureLevel) {
      return false;
    }
    // Compared by reference, so distinct but equal sorters make configurations unequal.
    if (this.methodSorter != bwConf.methodSorter) {
      return false;
    }
    if (this.simpleMapWrapper != bwConf.simpleMapWrapper) {
      return false;
    }
    if (this.useCache != bwConf.useCache) {
      return false;
    }
    // Uses the builder's own equals, so distinct but equal builders still match.
    if (!this.modelCache.equals(bwConf.modelCache)) {
      return false;
    }
    return true;
  }


  public int getExposureLevel() {
    return exposureLevel;
  }

  public boolean isStrictBeans() {
    return strictBeans;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal configurations hash alike. Overflow wraps silently.
    int result = 1;
    result = 31 * result + incompatibleImprovements.hashCode();
    // Same constants as Boolean.hashCode: true adds 1231, false adds 1237.
    result = 31 * result + (exposeAll ? 1231 : 1237);
    result = 31 * result + (strictBeans ? 1231 : 1237);
    result = 31 * result + exposureLevel;
    // A null sorter hashes as 0, and equal objects share the same sorter reference, so they hash
    // alike.
    result = 31 * result + (methodSorter != null ? methodSorter.hashCode() : 0);
    result = 31 * result + (simpleMapWrapper ? 1231 : 1237);
    result = 31 * result + (useCache ? 1231 : 1237);
    result = 31 * result + modelCache.hashCode();
    return result;
  }


  public ClassIntrospectorBuilder getModelCache() {
    return modelCache;
  }


  /**
   * Getter pair of {@link #BeansWrapperConfigurationCopy(Version)}.
   */
  public Version getIncompatibleImprovements() {
    return incompatibleImprovements;
  }

  /**
   * Default is {@code false}.
   */
  public boolean isUseCache() {
    return useCache;
  }
}
