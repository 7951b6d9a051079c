/*
 * Single-method callback interface that passes an arbitrary object to onClick.
 */
package garsavo.scpinas.tools;

public interface ActionListener {
    void onClick(Object object);
}
