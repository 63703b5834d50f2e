/*
 * Stand-in for androidx.databinding.DataBindingComponent (databinding-runtime, not served here):
 * the marker interface generated bindings take. Own code.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
