/*
 * Holds the per-particle state that ParticleSystem reads and rewrites each update: bounds, fade
 * values, Bezier path and age.
 */
package com.zk.adengine.lk_view;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class Particle
{
    Rect bounds;
    float startX,startY;
    float alpha;
    float radius;
    Paint paint;

    float lifetime;
    Point startPoint,endPoint;
    Point controlPoint1,controlPoint2;
    float age;
}
