// Stand-in for the Play billing library.
package c.a.a.a;

public class ConsumeParams {
    public String a; // purchase token
}
