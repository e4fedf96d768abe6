/*
 * Holds one path's key, label, level, distance and speed in public mutable fields. The constructor
 * always sets visited to false.
 */
package yl.demo.pathHelper.model;

/**
 * 记录一条路径的结构
 */
public final class PathSegment {
    public String label;
    public int level;
    public String key;
    public boolean visited;
    public double distance;
    public float speed;

    public PathSegment(String key, String label, int level, double distance, float speed) {
        this.label = label;
        this.key = key;
        this.level = level;
        this.visited = false;
        this.distance = distance;
        this.speed = speed;
    }
}
