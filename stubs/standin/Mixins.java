// Stand-in host: applies the mod's mixins the way the host would. At each injection point a
// stand-in method offers, every @Inject handler of the mod's mixin configs that targets that method
// at HEAD is called on an instance of the mixin class whose @Shadow fields are read from the target,
// with a real CallbackInfo; the caller skips its own body when the handler cancelled.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private record Handler(Class<?> target, Class<?> mixin, Method method, String targetMethod, boolean cancellable) {}

    private static final List<Handler> HANDLERS = new ArrayList<>();

    private Mixins() {}

    /** Reads one mixin config (a classpath resource) and collects its HEAD injectors. */
    public static void load(String configResource) {
        JsonObject config = JsonParser.parseReader(new InputStreamReader(resource(configResource), StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = config.get("package").getAsString();
        for (String side : new String[]{"mixins", "server"}) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                String className = pkg + "." + name.getAsString();
                try {
                    Class<?> mixin = Class.forName(className);
                    for (Class<?> target : targets(className)) {
                        for (Method method : mixin.getDeclaredMethods()) {
                            Inject inject = method.getAnnotation(Inject.class);
                            if (inject == null) continue;
                            for (At at : inject.at()) {
                                if (!at.value().equals("HEAD")) continue;
                                for (String targetMethod : inject.method()) {
                                    int paren = targetMethod.indexOf('(');
                                    HANDLERS.add(new Handler(target, mixin, method,
                                            paren < 0 ? targetMethod : targetMethod.substring(0, paren), inject.cancellable()));
                                }
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Mixin class " + className + " not found", e);
                }
            }
        }
    }

    /** Runs the handlers injected at the head of {@code method} of {@code target}; true when one cancelled. */
    public static boolean cancelled(Object target, String method, Object... args) {
        for (Handler handler : HANDLERS) {
            if (!handler.target().isInstance(target) || !handler.targetMethod().equals(method)) continue;
            try {
                var constructor = handler.mixin().getDeclaredConstructor();
                constructor.setAccessible(true);
                Object instance = constructor.newInstance();
                for (Field field : handler.mixin().getDeclaredFields()) {
                    if (field.isAnnotationPresent(Shadow.class)) {
                        field.setAccessible(true);
                        field.set(instance, read(target, field.getName()));
                    }
                }
                CallbackInfo ci = new CallbackInfo(method, handler.cancellable());
                Object[] callArgs = new Object[args.length + 1];
                System.arraycopy(args, 0, callArgs, 0, args.length);
                callArgs[args.length] = ci;
                handler.method().setAccessible(true);
                handler.method().invoke(instance, callArgs);
                if (ci.isCancelled()) return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin handler " + handler.method() + " failed", e);
            }
        }
        return false;
    }

    private static Object read(Object target, String name) throws IllegalAccessException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // look further up
            }
        }
        throw new IllegalStateException("Shadow field " + name + " not found in " + target.getClass());
    }

    /** The classes named by the (class-retained) @Mixin annotation, read from the class file. */
    private static List<Class<?>> targets(String className) throws ClassNotFoundException {
        List<Class<?>> targets = new ArrayList<>();
        List<Type> types = new ArrayList<>();
        try (InputStream in = resource("/" + className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    if (value instanceof Type type) types.add(type);
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + className, e);
        }
        for (Type type : types) targets.add(Class.forName(type.getClassName()));
        return targets;
    }

    static InputStream resource(String name) {
        InputStream in = Mixins.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) throw new IllegalStateException("Resource " + name + " not found");
        return in;
    }
}
