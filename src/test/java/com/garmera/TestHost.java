package com.garmera;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/** The mod as the stand-in host starts it on the example world, shared by the tests of one run. */
public final class TestHost {
    private static Minecraft mc;
    private static long window;

    private TestHost() {}

    public static synchronized Minecraft boot() {
        if (mc == null) {
            try {
                mc = Main.start(Files.readAllLines(Path.of("example/world.txt")));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return mc;
    }

    /** Ticks (with short pauses for the worker threads) until the condition holds; false after maxTicks. */
    public static boolean tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (done.getAsBoolean()) return true;
            Main.tick(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** A current GL context (a hidden window; Mesa under Xvfb in CI). */
    public static synchronized void gl() {
        if (window != 0) return;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: is there a display?");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(16, 16, "plunderlink-test", 0, 0);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** The whole 2D texture as RGBA bytes. */
    public static ByteBuffer readRgba8(int glId, int w, int h) {
        ByteBuffer out = BufferUtils.createByteBuffer(w * h * 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, out);
        return out;
    }
}
