/*
 * Metadata for one atom parameter: name, required flag, array collection.
 */
package mirevel.atom;

public interface IParam {
	String getName();
	boolean isRequired();
	boolean isArrayParam();
}
