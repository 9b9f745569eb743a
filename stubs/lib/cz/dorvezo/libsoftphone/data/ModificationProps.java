/*
 * Stand-in for the vendor SDK's ModificationProps (its Java layer is not available): the priority
 * of a form element's value. The app only passes it along, so it carries nothing here.
 */
package cz.dorvezo.libsoftphone.data;

public class ModificationProps {
}
