/*
 * The kinds of tenant in a cross-tenant group, each with the code stored in a ctsy_tenant row's
 * tenanttype field.
 */
package kd.bos.bd.ctsy.pojo;

/**
 * 租户类型
 */
public enum TenantType {

    GROUP("1");

    private final String type;

    TenantType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
