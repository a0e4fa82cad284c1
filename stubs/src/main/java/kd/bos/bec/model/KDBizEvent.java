/*
 * Stand-in for the host platform: a raised business event and the variables (JSON text) it
 * carries.
 */
package kd.bos.bec.model;

public class KDBizEvent {

    private final String variables;

    public KDBizEvent(String variables) {
        this.variables = variables;
    }

    public String getVariables() {
        return variables;
    }
}
