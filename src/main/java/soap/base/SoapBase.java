/*
 * Declares an empty public class; it has no declared fields or methods.
 */
package soap.base;

public class SoapBase {
}
