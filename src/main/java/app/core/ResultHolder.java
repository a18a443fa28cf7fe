/*
 * Collects results of several types for one operation. Boxed fields and the template and format
 * use null to mean unset; primitive fields and resultScope have no setters here and are written
 * directly as public fields.
 */
package app.core;

/**
 * Setters only take effect while the value is still unset; getters of unset values throw.
 */
public class ResultHolder implements  Resettable  {

    /**
     * Unlike the other reference values, getResultScope returns this as is, so it may be null.
     */
    public Scope2 resultScope;
    /**
     * Boxed so null can mark the value as not yet set.
     */
    public Integer integerValue;
    public Boolean booleanValue;
    public Template resultTemplate;
    public freemarker.core.for_ resultFormat;
    /**
     * Primitive fields default to 0 or false and their getters never throw.
     */
    public int intValue;
    public int intField;
    public boolean flagField;
    public int otherIntField;
    public boolean otherFlag;
    public Integer otherInteger;

    


    /**
     * The first non-null template wins; later calls are ignored, and passing null leaves it unset
     * for a later call.
     */
    public void setResultTemplate(Template template) {
        if(resultTemplate==null) 
        this.resultTemplate = template;
    }

    public void setResultFormat(freemarker.core.for_ for2) {
    	if(resultFormat==null) 
        this.resultFormat = for2;
    }

    @Override
    public Template getResultTemplate() {
        if(resultTemplate==null) {
            throw new IllegalStateException();
        }
        return resultTemplate;
    }

    // Getters and setters


    @Override
    public int getIntValue() {
        return intValue;
    }

    /**
     * Set once: setIntegerValue(5) then setIntegerValue(7) leaves 5.
     */
    public void setIntegerValue(int integer) {
    	  if(integerValue==null) 
        this.integerValue = integer;
    }

    public void setBooleanValue(boolean boolValue) {
    	if(booleanValue==null)
        this.booleanValue = boolValue;
    }

    /**
     * Throws until setBooleanValue has been called at least once.
     */
    @Override
    public boolean getBooleanValue() {
        if (booleanValue == null) {
            throw new IllegalStateException();
        }
        return booleanValue;
    }

    @Override
    public int getIntegerValue() {
        if (integerValue == null) {
            throw new IllegalStateException();
        }
        return integerValue;
    }

    @Override
    public Scope2 getResultScope() {
        return resultScope;
    }

    @Override
    public freemarker.core.for_ getResultFormat() {
        if (resultFormat == null) {
            throw new IllegalStateException();
        }
        return resultFormat;
    }

    @Override
    public int getIntField() {
        return intField;
    }

    @Override
    public boolean getFlagField() {
        return flagField;
    }

    @Override
    public int getOtherIntField() {
        return otherIntField;
    }

    @Override
    public boolean getOtherFlag() {
        return otherFlag;
    }

    @Override
    public int getOtherInteger() {
    	  if(otherInteger==null) {
    		  throw new IllegalStateException();
    	  }
        return otherInteger;
    }

    /**
     * The this qualifier is needed because the parameter shadows the field.
     */
    public void setOtherInteger(int otherInteger) {
    	if(this.otherInteger==null) 
        this.otherInteger = otherInteger;
    }
}
