// Stand-in host: weaves the mod's mixins the way the host would. Each mixin class of the mod's mixin
// configs is copied, with ASM, into a hidden nestmate of each of its targets, in which its instance
// methods are static methods taking the target as their first parameter (so `this` is the target)
// and its @Shadow fields are the target's own fields; a @Shadow field that the target class does
// not declare itself fails as on the host. At each injection point a stand-in method offers, every
// @Inject handler at HEAD that targets it is called with a real CallbackInfo; the caller skips its
// own body when the handler cancelled.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private record Handler(Class<?> target, MethodHandle method, String targetMethod, boolean cancellable) {}

    private static final List<Handler> HANDLERS = new ArrayList<>();

    private Mixins() {}

    /** Reads one mixin config (a classpath resource), weaves its mixins and collects their HEAD injectors. */
    public static void load(String configResource) {
        JsonObject config = JsonParser.parseReader(new InputStreamReader(resource(configResource), StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = config.get("package").getAsString();
        for (String side : new String[]{"mixins", "server"}) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                String className = pkg + "." + name.getAsString();
                try (InputStream in = resource("/" + className.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    ClassNode mixin = new ClassNode();
                    new ClassReader(bytes).accept(mixin, 0);
                    for (Object type : (List<?>) value(annotation(mixin.invisibleAnnotations, Mixin.class), "value")) {
                        weave(bytes, Class.forName(((Type) type).getClassName()));
                    }
                } catch (IOException | ReflectiveOperationException e) {
                    throw new IllegalStateException("Mixin " + className + " could not be applied", e);
                }
            }
        }
    }

    /** Defines the mixin's copy for {@code target} and registers its HEAD injectors. */
    private static void weave(byte[] bytes, Class<?> target) throws ReflectiveOperationException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        String mixin = node.name;
        String targetName = Type.getInternalName(target);
        node.name = targetName + "$" + mixin.substring(mixin.lastIndexOf('/') + 1);
        for (FieldNode field : node.fields) {
            if (annotation(field.visibleAnnotations, Shadow.class) == null) continue;
            boolean declared;
            try {
                declared = Type.getDescriptor(target.getDeclaredField(field.name).getType()).equals(field.desc);
            } catch (NoSuchFieldException e) {
                declared = false;
            }
            if (!declared) {
                throw new IllegalStateException("@Shadow field " + field.name + " was not located in the target class "
                        + target.getName() + " (mixin " + mixin.replace('/', '.') + ")");
            }
        }
        node.fields.removeIf(field -> annotation(field.visibleAnnotations, Shadow.class) != null);
        node.methods.removeIf(method -> method.name.equals("<init>"));
        String self = "(L" + mixin + ";";
        for (MethodNode method : node.methods) {
            if ((method.access & Opcodes.ACC_STATIC) == 0) {
                method.access |= Opcodes.ACC_STATIC;
                method.desc = self + method.desc.substring(1);
            }
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(mixin)) {
                    if (call.getOpcode() != Opcodes.INVOKESTATIC) call.desc = self + call.desc.substring(1);
                    call.setOpcode(Opcodes.INVOKESTATIC);
                    call.owner = node.name;
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    for (int i = 0; i < indy.bsmArgs.length; i++) {
                        if (indy.bsmArgs[i] instanceof Handle h && h.getOwner().equals(mixin)) {
                            indy.bsmArgs[i] = new Handle(Opcodes.H_INVOKESTATIC, node.name, h.getName(),
                                    h.getTag() == Opcodes.H_INVOKESTATIC ? h.getDesc() : self + h.getDesc().substring(1), false);
                        }
                    }
                }
            }
        }
        // What is left of the mixin's name is `this` and its fields: from here on they are the target's.
        ClassWriter writer = new ClassWriter(0);
        node.accept(new ClassRemapper(writer, new SimpleRemapper(mixin, targetName)));
        MethodHandles.Lookup woven = MethodHandles.privateLookupIn(target, MethodHandles.lookup())
                .defineHiddenClass(writer.toByteArray(), true, MethodHandles.Lookup.ClassOption.NESTMATE);
        for (Method method : woven.lookupClass().getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) continue;
            for (var at : inject.at()) {
                if (!at.value().equals("HEAD")) continue;
                for (String targetMethod : inject.method()) {
                    int paren = targetMethod.indexOf('(');
                    HANDLERS.add(new Handler(target, woven.unreflect(method),
                            paren < 0 ? targetMethod : targetMethod.substring(0, paren), inject.cancellable()));
                }
            }
        }
    }

    /** Runs the handlers injected at the head of {@code method} of {@code target}; true when one cancelled. */
    public static boolean cancelled(Object target, String method, Object... args) {
        for (Handler handler : HANDLERS) {
            if (!handler.target().isInstance(target) || !handler.targetMethod().equals(method)) continue;
            CallbackInfo ci = new CallbackInfo(method, handler.cancellable());
            Object[] callArgs = new Object[args.length + 2];
            callArgs[0] = target;
            System.arraycopy(args, 0, callArgs, 1, args.length);
            callArgs[args.length + 1] = ci;
            try {
                handler.method().invokeWithArguments(callArgs);
            } catch (Throwable e) {
                throw new IllegalStateException("Mixin handler " + handler.method() + " failed", e);
            }
            if (ci.isCancelled()) return true;
        }
        return false;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, Class<?> type) {
        if (annotations == null) return null;
        for (AnnotationNode a : annotations) if (a.desc.equals(Type.getDescriptor(type))) return a;
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        throw new IllegalStateException("@" + annotation.desc + " has no " + key);
    }

    static InputStream resource(String name) {
        InputStream in = Mixins.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) throw new IllegalStateException("Resource " + name + " not found");
        return in;
    }
}
