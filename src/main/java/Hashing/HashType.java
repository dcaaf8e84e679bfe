/*
 * Supported digest algorithms; Native and TestData pick an algorithm by each constant's ordinal,
 * so their order matters.
 */
package Hashing;

public enum HashType {
    htMD5,
    htSHA1,
    htSHA224,
    htSHA256,
    htSHA384,
    htSHA512,
    htSHA3_256
}
