/*
 * Animates a list of particles along random cubic Bezier paths and drops them as they fade. On its
 * first update a particle gets a random lifetime, then a path from its start point to an end point
 * about lifetime pixels away, with one control point scattered near each end. Each call advances
 * age by the configured speed, samples the curve at age/lifetime, shrinks radius and alpha by the
 * fade rate and writes square bounds at that point. Particles whose radius or alpha reach zero are
 * removed from the caller's list. One blurred fill Paint is exposed for drawing them.
 */
package com.zk.adengine.lk_view;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem
{
    private Random random = new Random();
    private Paint paint;

    public ParticleSystem()
    {
        initPaint();
    }

    private int randomSign(int val)
    {
        return random.nextBoolean() ? val : -val;
    }

    /**
     * Picks a point about radius away from (x0, y0): the x offset is random in [0, radius), the y
     * offset completes the right triangle, and each gets a random sign. For example, radius 5 with
     * x 3 gives y 4. A non-positive radius becomes 1, giving an offset of (0, ±1).
     */
    private Point randomPointOnCircle(int x0, int y0, int radius)
    {
        if (radius <= 0)
            radius = 1;

        int x = random.nextInt(radius);
        int y = (int) Math.sqrt(radius * radius - x * x);

        return new Point(x0 + randomSign(x), y0 + randomSign(y));
    }

    /**
     * Called with i from nextInt(15), so the full bound is kept 1 time in 15 and is otherwise
     * quartered; the bound after division must stay positive for nextInt.
     */
    private int randomInt(int max, int i)
    {
        if (i != 0)
            max /= 4;
        return random.nextInt(max);
    }

    //Cubic Bezier curve
    private Point bezierPoint(float t, Point p0, Point p1, Point p2, Point p3)
    {
        float cx = 1.0f - t;
        float t2 = t * t;
        float cx2 = cx * cx;

        float c0 = cx2 * cx;
        float c1 = 3.0f * cx2 * t;
        float c2 = 3.0f * cx * t2;
        float c3 = t2 * t;

        Point point = new Point();
        point.x = (int) (c0 * p0.x);
        point.y = (int) (c0 * p0.y);
        point.x = (int) (point.x + c1 * p1.x);
        point.y = (int) (point.y + c1 * p1.y);
        point.x = (int) (point.x + c2 * p2.x);
        point.y = (int) (point.y + c2 * p2.y);
        point.x = (int) (point.x + c3 * p3.x);
        point.y = (int) (point.y + c3 * p3.y);

        return point;
    }

    private void initPaint()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        // SOLID blur keeps the filled shape opaque and adds a 5-pixel soft halo outside it.
        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
    }

    public void updateParticles(List<Particle> list, ParticleConfig particleConfig)
    {
        if (particleConfig == null)
            return;

        Iterator<Particle> iterator = list.iterator();

        while (iterator.hasNext())
        {
            Particle p = iterator.next();

            // Lifetime 0 marks a new particle. For example, emitterSize 80 gives a bound of 20,
            // usually quartered to 5, so lifetime falls in 1..5, or in 1..20 when the bound is not
            // quartered.
            if (p.lifetime == 0)
                p.lifetime = (randomInt((int) (particleConfig.emitterSize / 4), random.nextInt(15))) + 1;

            if (p.age == 0)
            {
                // The path is built once, at age 0, and reused on later calls; control points lie
                // within emitterSize/spawnRate of the start and end points.
                int length = (int) (particleConfig.emitterSize / particleConfig.spawnRate.getValue());
                p.startPoint = new Point((int) p.startX, (int) p.startY);
                p.endPoint = randomPointOnCircle(p.startPoint.x, p.startPoint.y, (int) p.lifetime);
                p.controlPoint1 = randomPointOnCircle(p.startPoint.x, p.startPoint.y, random.nextInt(length));
                p.controlPoint2 = randomPointOnCircle(p.endPoint.x, p.endPoint.y, random.nextInt(length));
            }

            p.age += particleConfig.speed.getValue();

            Point point = bezierPoint(p.age / p.lifetime, p.startPoint, p.controlPoint1, p.controlPoint2, p.endPoint);

            // Past its lifetime the particle is zeroed, and the zero radius makes the check below
            // remove it in this same pass.
            if (p.age > p.lifetime)
            {
                p.age = 0;
                p.lifetime = 0;
                p.radius = 0;
                p.alpha = 0;
            }
            else if (p.age <= p.lifetime)
            {
                float decay = particleConfig.fadeRate.getValue();
                p.radius -= decay;
                p.alpha -= decay;
            }

            p.bounds.left = point.x;
            p.bounds.top = point.y;
            p.bounds.right = p.bounds.left + (int) p.radius;
            p.bounds.bottom = p.bounds.top + (int) p.radius;

            if (p.radius <= 0 || p.alpha <= 0)
                iterator.remove();
        }

    }

    public Paint getPaint()
    {
        return paint;
    }

}
