// Stand-in for the bot platform's class Triple: a mutable 3-D vector, location or UT rotation
// (pitch, yaw, roll in UT units: 65536 units are a full turn).
package cz.cuni.pogamut.MessageObjects;

public class Triple implements Cloneable {

    public double x;
    public double y;
    public double z;

    public Triple() {
    }

    public Triple(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Triple(Triple t) {
        this(t.x, t.y, t.z);
    }

    public static double distanceInSpace(Triple a, Triple b) {
        return vectorSize(subtract(a, b));
    }

    public static double distanceInPlane(Triple a, Triple b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    public static Triple add(Triple a, Triple b) {
        return new Triple(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Triple subtract(Triple a, Triple b) {
        return new Triple(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Triple multiplyByNumber(Triple a, double n) {
        return new Triple(a.x * n, a.y * n, a.z * n);
    }

    public static double multiScalar(Triple a, Triple b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /** Angle between two vectors, in radians. */
    public static double angle(Triple a, Triple b) {
        double sizes = a.vectorSize() * b.vectorSize();
        if (sizes == 0) {
            return 0;
        }
        return Math.acos(Math.max(-1, Math.min(1, multiScalar(a, b) / sizes)));
    }

    public static double vectorSize(Triple a) {
        return Math.sqrt(multiScalar(a, a));
    }

    /** Unit vector of a UT rotation (x = pitch, y = yaw, in UT units). */
    public static Triple rotationAsVectorUTUnits(Triple rotation) {
        double pitch = rotation.x * Math.PI / 32768;
        double yaw = rotation.y * Math.PI / 32768;
        return new Triple(Math.cos(pitch) * Math.cos(yaw), Math.cos(pitch) * Math.sin(yaw), Math.sin(pitch));
    }

    public double vectorSize() {
        return vectorSize(this);
    }

    public double dot(Triple t) {
        return multiScalar(this, t);
    }

    /** Scales this vector to length one in place and returns it. */
    public Triple normalize() {
        double size = vectorSize();
        if (size != 0) {
            x /= size;
            y /= size;
            z /= size;
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Triple && ((Triple) o).x == x && ((Triple) o).y == y && ((Triple) o).z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public Object clone() {
        return new Triple(this);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
