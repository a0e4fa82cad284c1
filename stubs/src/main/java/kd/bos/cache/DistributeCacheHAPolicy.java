/*
 * Stand-in for the host platform: how a shared cache region behaves when its cache server fails.
 * The stand-in's regions live in this process and have no server, so it carries nothing.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
