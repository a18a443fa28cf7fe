/*
 * Extends FreeMarker's BeansWrapperConfiguration with revocable, exportable and primary flags that
 * also take part in equals and hashCode.
 */
package freemarker.template;

import freemarker.ext.beans.BeansWrapperConfiguration;

public abstract class SignatureOptionsBase extends BeansWrapperConfiguration {
    /**
     * Defaults are exportable and not primary. Revocable is set only when the version is at least
     * _VersionInts.V_2_3_22.
     */
    protected SignatureOptionsBase(Version projects)
    {
        // The version is normalized here, and true tells the superclass it is already normalized.
        super(DefaultObjectWrapper.normalizeIncompatibleImprovementsVersion(projects),true);
        this.exportable=true;
        this.primary=false;
        // Reads the normalized version, so a version whose int value is below
        // _VersionInts.V_2_3_22 leaves revocable false.
        boolean enableLegacyLogicAccess = (getIncompatibleImprovements().intValue() >= _VersionInts.V_2_3_22);
        this.revocable=enableLegacyLogicAccess;
    }
    private boolean revocable;
    private boolean exportable;
    private boolean primary;
    public boolean isExportable() {
        return exportable;
    }
    public boolean isRevocable() {
        return revocable;
    }
    public boolean isPrimary(){return primary;}
    @Override
    public boolean equals(Object o){
        // The flags are compared only after the superclass settings match.
        if(!super.equals(o))
        {
            return false;
        }
        SignatureOptionsBase other=(SignatureOptionsBase)o;
        return this.revocable==other.isRevocable()
                && this.exportable==other.exportable
                && this.primary==other.primary;
    }
    @Override
    public int hashCode()
    {
        int _div =31;
        // 1231 and 1237 are the codes Boolean.hashCode gives true and false; each flag is folded
        // in with multiplier 31.
        int result=super.hashCode() * _div+ (this.revocable?1231:1237);
        result=result*_div+(this.exportable?1231:1237);
        result=result*_div+(this.primary ? 1231:1237);
        return result;
    }
}
