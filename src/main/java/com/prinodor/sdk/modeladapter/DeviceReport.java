/*
 * Fields are written through setters named for the device properties and read through getters
 * named for the keys sent, so both sets of names must be kept when renaming. No field is checked:
 * unset strings stay null and msgCode stays 0. The RequestType annotation holds the class's code
 * at run time, while setRequestType sets the field separately.
 */
package com.prinodor.sdk.modeladapter;

/**
 * The model check request. It is filled as manufacturer/os/version/requestType and sent as
 * company/osType/osVersion/msgCode: each pair is one field.
 */
@RequestType(0x0101)
public class DeviceReport {
    private int msgCode;
    private String osType;
    private String osVersion;
    private String company;
    private String model;

    public int getMsgCode() {
        return msgCode;
    }

    public void setRequestType(int requestType) {
        this.msgCode = requestType;
    }

    public String getOsType() {
        return osType;
    }

    public void setOs(String os) {
        this.osType = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setVersion(String version) {
        this.osVersion = version;
    }

    public String getCompany() {
        return company;
    }

    public void setManufacturer(String manufacturer) {
        this.company = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return "DeviceReport{msgCode=" + msgCode + ", osType=" + osType + ", osVersion=" + osVersion
                + ", company=" + company + ", model=" + model + "}";
    }
}
