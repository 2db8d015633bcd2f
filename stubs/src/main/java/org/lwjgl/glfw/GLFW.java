// Stand-in for GLFW: the key, mouse and cursor constants the mod names; there is no window.
package org.lwjgl.glfw;

public class GLFW {
    public static final int GLFW_KEY_C = 67, GLFW_KEY_F = 70, GLFW_KEY_N = 78, GLFW_KEY_R = 82, GLFW_KEY_V = 86;
    public static final int GLFW_KEY_ENTER = 257, GLFW_KEY_BACKSPACE = 259, GLFW_KEY_DOWN = 264, GLFW_KEY_UP = 265,
            GLFW_KEY_KP_ENTER = 335, GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0, GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_CURSOR = 0x33001, GLFW_CURSOR_NORMAL = 0x34001, GLFW_CURSOR_HIDDEN = 0x34002;

    public static void glfwSetInputMode(long window, int mode, int value) {}
}
