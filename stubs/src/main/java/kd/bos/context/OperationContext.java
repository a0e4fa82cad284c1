/*
 * Stand-in for the host platform: the operation a thread works for; this stand-in keeps none.
 */
package kd.bos.context;

public class OperationContext {
}
