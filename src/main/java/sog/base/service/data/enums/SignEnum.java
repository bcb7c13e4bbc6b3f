/*
 * Lists the signature types, each holding the literal text that a request header is compared
 * against.
 */
package sog.base.service.data.enums;

/**
 * 签名方式，值为请求头SignType的内容
 */
public enum SignEnum {
    SHA1("SHA1"),
    RSA2("RSA2");

    private final String value;

    SignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
