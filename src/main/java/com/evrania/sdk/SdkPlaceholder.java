/*
 * Declares an empty public class with no members or behavior.
 */
package com.evrania.sdk;

public final class SdkPlaceholder {
}
