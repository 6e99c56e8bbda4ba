/*
 * Empty interface; it declares no constants or methods.
 */
package tw.gov.ntpc.imc.icare;

public interface Constants {
}
