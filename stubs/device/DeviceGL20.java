// Stand-in for the device's OpenGL ES 2.0 (a renderer, which the JVM and Robolectric lack): every
// shader compiles and links, objects get ids counted up, a linked program reports the uniforms and
// attributes its shaders declare, frame buffers are complete. Nothing is drawn; every other call
// returns zero.
package device;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceGL20 {
    /**
     * Every declared name counts, where a device lists only what the linked program uses; an array
     * such as "uniform vec4 a[4];" does not match and is left out.
     */
    private static final Pattern DECLARATION = Pattern.compile("\\b(uniform|attribute)\\s+(?:\\w+\\s+)?(\\w+)\\s+(\\w+)\\s*;");

    private int nextId = 1;
    private final Map<Integer, String> shaderSources = new HashMap<>();
    private final Map<Integer, List<Integer>> attachedShaders = new HashMap<>();
    private final Map<Integer, List<String>> uniforms = new HashMap<>();
    private final Map<Integer, List<String>> attributes = new HashMap<>();

    private DeviceGL20() {
    }

    public static GL20 create() {
        DeviceGL20 gl = new DeviceGL20();
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> gl.call(method.getName(), args, method.getReturnType()));
    }

    private Object call(String name, Object[] args, Class<?> returns) {
        switch (name) {
            case "glCreateShader": case "glCreateProgram": case "glGenTexture":
            case "glGenBuffer": case "glGenFramebuffer": case "glGenRenderbuffer":
                return nextId++;
            case "glGenTextures": case "glGenBuffers": case "glGenFramebuffers": case "glGenRenderbuffers":
                IntBuffer ids = (IntBuffer) args[1];
                for (int i = 0; i < (Integer) args[0]; i++) ids.put(ids.position() + i, nextId++);
                return null;
            case "glShaderSource":
                shaderSources.put((Integer) args[0], (String) args[1]);
                return null;
            case "glAttachShader":
                attachedShaders.computeIfAbsent((Integer) args[0], k -> new ArrayList<>()).add((Integer) args[1]);
                return null;
            case "glLinkProgram":
                link((Integer) args[0]);
                return null;
            // Only the compile status reads 1; any other query, such as the log length, reads 0,
            // where a device gives its real value.
            case "glGetShaderiv":
                ((IntBuffer) args[2]).put(0, (Integer) args[1] == GL20.GL_COMPILE_STATUS ? 1 : 0);
                return null;
            case "glGetProgramiv":
                ((IntBuffer) args[2]).put(0, programValue((Integer) args[0], (Integer) args[1]));
                return null;
            case "glGetActiveUniform":
                return active(uniforms, args);
            case "glGetActiveAttrib":
                return active(attributes, args);
            case "glGetUniformLocation":
                return location(uniforms, (Integer) args[0], (String) args[1]);
            case "glGetAttribLocation":
                return location(attributes, (Integer) args[0], (String) args[1]);
            case "glCheckFramebufferStatus":
                return GL20.GL_FRAMEBUFFER_COMPLETE;
            case "glGetString":
                return (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0 stand-in" : "stand-in";
            case "glGetShaderInfoLog": case "glGetProgramInfoLog":
                return "";
            case "glGetIntegerv":
                ((IntBuffer) args[1]).put(0, (Integer) args[0] == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
                return null;
            default:
                if (returns == boolean.class) return false;
                if (returns == int.class) return 0;
                if (returns == float.class) return 0f;
                return null;
        }
    }

    private void link(int program) {
        List<String> programUniforms = new ArrayList<>();
        List<String> programAttributes = new ArrayList<>();
        for (int shader : attachedShaders.getOrDefault(program, new ArrayList<>())) {
            Matcher m = DECLARATION.matcher(shaderSources.getOrDefault(shader, ""));
            while (m.find()) {
                List<String> names = m.group(1).equals("uniform") ? programUniforms : programAttributes;
                if (!names.contains(m.group(3))) names.add(m.group(3));
            }
        }
        uniforms.put(program, programUniforms);
        attributes.put(program, programAttributes);
    }

    private int programValue(int program, int parameter) {
        if (parameter == GL20.GL_LINK_STATUS) return 1;
        if (parameter == GL20.GL_ACTIVE_UNIFORMS) return uniforms.getOrDefault(program, new ArrayList<>()).size();
        if (parameter == GL20.GL_ACTIVE_ATTRIBUTES) return attributes.getOrDefault(program, new ArrayList<>()).size();
        return 0;
    }

    /**
     * Writes a size of 1 and leaves the type buffer as it was, where a device writes the array
     * size and the GL type.
     */
    private static String active(Map<Integer, List<String>> declared, Object[] args) {
        ((IntBuffer) args[2]).put(0, 1);
        return declared.get((Integer) args[0]).get((Integer) args[1]);
    }

    private static int location(Map<Integer, List<String>> declared, int program, String name) {
        return declared.getOrDefault(program, new ArrayList<>()).indexOf(name);
    }
}
