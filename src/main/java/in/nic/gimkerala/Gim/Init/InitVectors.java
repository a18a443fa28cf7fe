/*
 * Holds a set of device and key strings as a plain mutable bean. The no-argument constructor
 * leaves every field null, and each field has one getter and one setter that store or return the
 * reference unchanged, with no validation, copying or defaults. Callers fill it field by field and
 * read it back, and nothing in the class ties fields together or requires an order of calls.
 */
package in.nic.gimkerala.Gim.Init;

public class InitVectors {
    private String device_id;
    private String app_version;
    private String os;
    private String os_version;
    private String manufacturer;
    private String model;
    private String fingerprint;
    private String imei1;
    private String imei2;
    private String wifi_mac;
    /**
     * Read and written only through getV2PubK and setV2PubK, so the accessor names do not match
     * this field's name.
     */
    private String puk_v2;
    /**
     * Set through setIPriK, whose parameter is named privateKey; the getter returns the stored
     * string as given.
     */
    private String IPriK;
    private String e2ee;

    /**
     * Every field stays null until its setter is called.
     */
    public InitVectors() {
    }



    public String getApp_version() {
        return app_version;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getE2ee() {
        return e2ee;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getIPriK() {
        return IPriK;
    }

    public String getImei1() {
        return imei1;
    }

    public String getImei2() {
        return imei2;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getOs() {
        return os;
    }

    public String getOs_version() {
        return os_version;
    }

    public String getV2PubK() {
        return puk_v2;
    }

    public String getWifi_mac() {
        return wifi_mac;
    }

    public void setApp_version(String app_version){
        this.app_version=app_version;
    }

    public void setDevice_id(String device_id){
        this.device_id=device_id;
    }

    public void setE2ee(String e2ee){
        this.e2ee=e2ee;
    }

    public void setFingerprint(String fingerprint){
        this.fingerprint=fingerprint;
    }

    public void setIPriK(String privateKey){
        IPriK=privateKey;
    }

    public void setImei1(String imei1){
        this.imei1=imei1;
    }

    public void setImei2(String imei2){
        this.imei2=imei2;
    }

    public void setManufacturer(String manufacturer){
        this.manufacturer=manufacturer;
    }

    public void setModel(String model){
        this.model=model;
    }

    public void setOs(String os){
        this.os=os;
    }

    public void setOs_version(String os_version){
        this.os_version=os_version;
    }

    public void setV2PubK(String puk_v2){
        this.puk_v2=puk_v2;
    }

    public void setWifi_mac(String wifi_mac){
        this.wifi_mac=wifi_mac;
    }

}
