// Stand-in for the javax.comm type of that name (no jar is served): PortObj only declares arrays of it.
package javax.comm;

public abstract class ParallelPort {
}
