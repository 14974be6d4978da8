// Stand-in for the phone's GPU (OpenGL ES 2.0): Robolectric has no EGL or OpenGL ES, so this GL20
// draws nothing. It hands out ids and keeps those not yet deleted, reports framebuffers complete,
// and compiles each shader for real with Debian's glslangValidator (GLSL ES 1.00 without
// #version), so a broken shader fails as on a phone.
package com.ixvaro.alpha;

import com.badlogic.gdx.graphics.GL20;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GlStub {

    private static final Map<Class<?>, Object> ZERO = Map.of(int.class, 0, long.class, 0L, float.class, 0f, boolean.class, false);

    private GlStub() {
    }

    /** A new GL20 stand-in with its own ids and shaders; objects holds the ids made and not yet deleted. */
    public static GL20 create(Set<Integer> objects) {
        int[] nextId = {1};
        Map<Integer, Integer> stages = new HashMap<>();            // shader -> GL_VERTEX_SHADER or GL_FRAGMENT_SHADER
        Map<Integer, String> sources = new HashMap<>(), logs = new HashMap<>();
        Set<Integer> compiled = new HashSet<>();
        Map<Integer, List<Integer>> attached = new HashMap<>();    // program -> its shaders
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, m, a) -> {
            String name = m.getName();
            switch (name) {
                case "glCreateShader":
                    stages.put(nextId[0], (Integer) a[0]);
                    objects.add(nextId[0]);
                    return nextId[0]++;
                case "glShaderSource":
                    sources.put((Integer) a[0], (String) a[1]);
                    return null;
                case "glCompileShader":
                    compile((Integer) a[0], stages.get(a[0]) == GL20.GL_VERTEX_SHADER ? ".vert" : ".frag", sources.get(a[0]), compiled, logs);
                    return null;
                case "glAttachShader":
                    attached.computeIfAbsent((Integer) a[0], k -> new ArrayList<>()).add((Integer) a[1]);
                    return null;
                case "glGetShaderiv":
                    // Only GL_COMPILE_STATUS is answered; any other query, such as
                    // GL_INFO_LOG_LENGTH, gets 0 here, whereas OpenGL ES reports the real value.
                    return put(a[2], (Integer) a[1] == GL20.GL_COMPILE_STATUS && compiled.contains(a[0]) ? 1 : 0);
                case "glGetShaderInfoLog":
                    return logs.getOrDefault(a[0], "");
                case "glGetProgramiv": {
                    List<Integer> shaders = attached.getOrDefault(a[0], List.of());
                    // A program counts as linked whenever at least two compiled shaders are
                    // attached; real OpenGL ES linking also checks that the vertex and fragment
                    // shaders match each other.
                    boolean linked = shaders.size() >= 2 && compiled.containsAll(shaders);
                    return put(a[2], (Integer) a[1] == GL20.GL_LINK_STATUS && linked ? 1 : 0);
                }
                case "glGetProgramInfoLog": {
                    StringBuilder log = new StringBuilder();
                    for (int shader : attached.getOrDefault(a[0], List.of())) log.append(logs.getOrDefault(shader, ""));
                    return log.toString();
                }
                case "glCheckFramebufferStatus":
                    return GL20.GL_FRAMEBUFFER_COMPLETE;
                case "glGetIntegerv":
                    // GL_MAX_TEXTURE_SIZE is fixed at 4096, and every other integer query gives 0,
                    // whereas OpenGL ES reports the device's own values.
                    return put(a[1], (Integer) a[0] == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
                case "glGetString":
                    return (Integer) a[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
                default:
            }
            // glGenTexture(), glCreateProgram() ... return an id; glGenTextures(n, IntBuffer) ... fill the buffer
            if (name.startsWith("glCreate") || (name.startsWith("glGen") && !name.equals("glGenerateMipmap"))) {
                if (a == null || a.length == 0) {
                    objects.add(nextId[0]);
                    return nextId[0]++;
                }
                IntBuffer ids = (IntBuffer) a[1];
                for (int i = 0; i < (Integer) a[0]; i++) {
                    objects.add(nextId[0]);
                    ids.put(ids.position() + i, nextId[0]++);
                }
                return null;
            }
            // glDeleteTexture(id) ... or glDeleteTextures(n, IntBuffer) ...
            if (name.startsWith("glDelete")) {
                if (a.length == 1) objects.remove(a[0]);
                else for (int i = 0; i < (Integer) a[0]; i++) objects.remove(((IntBuffer) a[1]).get(((IntBuffer) a[1]).position() + i));
                return null;
            }
            return ZERO.get(m.getReturnType());
        });
    }

    private static Object put(Object buffer, int value) {
        IntBuffer ints = (IntBuffer) buffer;
        ints.put(ints.position(), value);
        return null;
    }

    /** Runs glslangValidator on the source; exit code 0 is success, its output is the log. */
    private static void compile(int shader, String extension, String source, Set<Integer> compiled, Map<Integer, String> logs) {
        try {
            Path file = Files.createTempFile("shader", extension);
            Files.writeString(file, source);
            Process process = new ProcessBuilder("/usr/bin/glslangValidator", file.toString()).redirectErrorStream(true).start();
            String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() == 0) compiled.add(shader);
            else compiled.remove(shader);
            logs.put(shader, log);
            Files.delete(file);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("glslangValidator (Debian package glslang-tools) could not run", e);
        }
    }
}
