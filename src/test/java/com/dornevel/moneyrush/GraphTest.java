package com.dornevel.moneyrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dornevel.moneyrush.dto.Point;
import com.dornevel.moneyrush.view.GraphDrawingThread;
import com.dornevel.moneyrush.view.GraphSurfaceView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The graph thread's point intake and its drawing on a surface.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTest extends AppTest {

    /** A surface whose canvas draws into a bitmap. */
    private static class BitmapSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        final Bitmap bitmap;

        BitmapSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(bitmap);
        }
    }

    private static Point point(long time, double value) {
        Point point = new Point();
        point.time = time;
        point.value = value;
        point.assetId = 1;
        return point;
    }

    private static Thread start(GraphDrawingThread graph) {
        graph.setRunning(true);
        Thread loop = new Thread(graph);
        loop.start();
        return loop;
    }

    private static void stop(GraphDrawingThread graph, Thread loop) throws InterruptedException {
        graph.setRunning(false);
        loop.join(5000);
    }

    @Test
    public void pointsAreTakenInByTime() throws Exception {
        GraphDrawingThread graph = new GraphDrawingThread(null, null, null);
        graph.addPoint(point(1000, 1.0));
        assertEquals(1.0, graph.getCurrentRate(), 0);
        // A newer point is the goal the graph walks to; it is stored once a newer one comes.
        graph.addPoint(point(2000, 2.0));
        assertEquals(1.0, graph.getCurrentRate(), 0);
        graph.addPoint(point(2000, 2.5));
        graph.addPoint(point(3000, 3.0));
        assertEquals(2.5, graph.getCurrentRate(), 0);
        // An older point revises the stored point of its time, or is dropped.
        graph.addPoint(point(2000, 2.7));
        assertEquals(2.7, graph.getCurrentRate(), 0);
        graph.addPoint(point(1500, 9.9));
        assertEquals(2.7, graph.getCurrentRate(), 0);
    }

    @Test
    public void aReachedGoalIsStoredOnce() throws Exception {
        final GraphDrawingThread graph = new GraphDrawingThread(null, null, new ShadowSurfaceView.FakeSurfaceHolder());
        graph.addPoint(point(1000, 1.0));
        graph.addPoint(point(2000, 2.0));
        Thread loop = start(graph);
        waitFor("the goal reached", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return graph.getCurrentRate() == 2.0;
            }
        });
        stop(graph, loop);
        // The next goal comes, then a revision of the reached one, which is the latest point.
        graph.addPoint(point(3000, 3.0));
        graph.addPoint(point(2000, 2.7));
        assertEquals(2.7, graph.getCurrentRate(), 0);
    }

    @Test
    public void drawsReceivedPointsOnItsSurface() throws Exception {
        signIn();
        GraphSurfaceView view = openTradeRoom().graphView;
        BitmapSurface surface = new BitmapSurface(view.getWidth(), view.getHeight());

        // The first tick of a graph is a lone point, drawn as well.
        GraphDrawingThread lone = new GraphDrawingThread(main, view, surface);
        lone.addPoint(point(System.currentTimeMillis(), 1.0));
        Thread loop = start(lone);
        Thread.sleep(300);
        assertTrue("a lone point is drawn", loop.isAlive());
        stop(lone, loop);

        GraphDrawingThread graph = new GraphDrawingThread(main, view, surface);
        List<Point> points = new ArrayList<Point>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; ++i) {
            points.add(point(now - (20 - i) * 1000L, 1.0 + (i % 5) * 0.001));
        }
        graph.initGraph(points);

        loop = start(graph);
        Thread.sleep(500);
        stop(graph, loop);

        // The area under the rate line is filled orange.
        int filled = 0;
        for (int x = 0; x < surface.bitmap.getWidth(); x += 2) {
            for (int y = 0; y < surface.bitmap.getHeight(); y += 2) {
                if (surface.bitmap.getPixel(x, y) == Color.parseColor("#ff9000")) {
                    ++filled;
                }
            }
        }
        assertTrue("the rate graph is drawn", filled > 100);
    }
}
