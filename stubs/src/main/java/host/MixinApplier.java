// Stand-in for the Mixin framework that Forge runs: applies the HEAD injects of the mixins whose configs a jar's manifest names
// (its MixinConfigs attribute, as Forge's launcher reads it) as their classes load.
package host;

import static org.objectweb.asm.Opcodes.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.jar.Manifest;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.*;

/**
 * Defines each class found on the class path itself, except this loader, reading the mixin configs
 * named by the jars' manifests on the first such load. Before defining a class that a config
 * targets, it copies the mixin's methods into that class with their owner renamed and puts a call
 * to each handler at the head of its target method. Loading a mixin class by name throws
 * ClassNotFoundException, and classes not on that class path go to the parent.
 */
public final class MixinApplier extends ClassLoader {
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = CI + "Returnable";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final Set<String> CONFIG_KEYS = Set.of("required", "package", "compatibilityLevel", "minVersion", "injectors", "mixins");
    private final URLClassLoader classPath;
    private boolean configsRead;
    private final Map<String, List<ClassNode>> byTarget = new HashMap<>();
    private final Set<String> mixinClasses = new HashSet<>();

    /** The mixin classes are merged into their targets, never loaded as they are. */
    public static boolean isMixin(ClassLoader loader, String className) {
        return loader instanceof MixinApplier applier && applier.mixinClasses.contains(className);
    }

    /**
     * Installed as the system class loader (-Djava.system.class.loader=host.MixinApplier), as Forge's launcher puts
     * its transforming loader under everything: it defines every class of the class path itself, so there is one
     * copy of each, and merges the mixins into their targets.
     */
    public MixinApplier(ClassLoader parent) {
        super("spore_ai", parent);
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        classPath = new URLClassLoader(urls.toArray(new URL[0]), null);
    }

    /**
     * Reads the mixin configs that the MixinConfigs attribute of each manifest on the class path names (comma-separated);
     * lazily, as nothing may link lambdas while the JVM installs this.
     */
    private void readConfigs() {
        configsRead = true;
        try {
            for (URL url : Collections.list(classPath.findResources("META-INF/MANIFEST.MF"))) {
                String configs;
                try (InputStream in = url.openStream()) {
                    configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                }
                if (configs == null) continue;
                for (String name : configs.split(",")) readConfig(name.trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void readConfig(String name) {
        JsonObject json = JsonParser.parseString(new String(bytes(name), StandardCharsets.UTF_8)).getAsJsonObject();
        // Any config key outside this set fails here, while real Mixin configs also take keys such
        // as "refmap", "client", "server" and "priority".
        for (String key : json.keySet()) if (!CONFIG_KEYS.contains(key)) throw fail(name + ": unsupported key " + key);
        for (JsonElement mixin : json.getAsJsonArray("mixins")) addMixin(json.get("package").getAsString() + "." + mixin.getAsString());
    }

    /** Reads a mixin and checks that it holds only what is supported here: @Inject(at = @At("HEAD")) handlers. */
    private void addMixin(String className) {
        ClassNode mixin = node(bytes(className.replace('.', '/') + ".class"));
        Map<String, Object> values = values(mixin.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;", className);
        if (!mixin.fields.isEmpty() || !mixin.interfaces.isEmpty()) throw fail(className + ": only @Inject handlers are supported");
        // A @Mixin with "targets" or "priority" fails here, though real Mixin accepts both;
        // "remap" is accepted but never read, as is @Inject's "remap" below, so no name is
        // remapped the way real Mixin remaps through a refmap.
        for (String key : values.keySet()) if (!Set.of("value", "remap").contains(key)) throw fail(className + ": unsupported @Mixin " + key);
        for (MethodNode m : mixin.methods) {
            if (m.name.equals("<init>") || (m.access & ACC_SYNTHETIC) != 0) continue;
            Map<String, Object> inject = values(m.visibleAnnotations, INJECT, className + "." + m.name);
            for (String key : inject.keySet()) if (!Set.of("method", "at", "cancellable", "remap").contains(key)) throw fail(m.name + ": unsupported @Inject " + key);
            List<?> at = (List<?>) inject.get("at");
            // Only @At("HEAD") passes, and a mixin with fields or interfaces already failed above,
            // whereas real Mixin also handles other injection points such as RETURN, TAIL and
            // INVOKE, as well as @Shadow fields and added interfaces.
            if (at.size() != 1 || !values(at, "Lorg/spongepowered/asm/mixin/injection/At;", m.name).equals(Map.of("value", "HEAD"))) throw fail(m.name + ": only HEAD");
        }
        for (Object target : (List<?>) values.get("value")) byTarget.computeIfAbsent(((Type) target).getInternalName(), t -> new ArrayList<>()).add(mixin);
        mixinClasses.add(className);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                String path = name.replace('.', '/') + ".class";
                if (name.equals(MixinApplier.class.getName()) || classPath.findResource(path) == null) {
                    return super.loadClass(name, resolve);
                }
                if (!configsRead) readConfigs();
                if (mixinClasses.contains(name)) throw new ClassNotFoundException(name + " is a mixin class and cannot be loaded directly");
                byte[] bytes = bytes(path);
                List<ClassNode> mixins = byTarget.get(name.replace('.', '/'));
                if (mixins != null) bytes = apply(node(bytes), mixins);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** Merges each mixin's methods (handlers and their lambdas) into the target and calls the handlers at the head of their targets. */
    private static byte[] apply(ClassNode target, List<ClassNode> mixins) {
        List<MethodNode> own = new ArrayList<>(target.methods);
        for (ClassNode mixin : mixins) {
            for (MethodNode m : mixin.methods) {
                if (m.name.equals("<init>")) continue;
                if (own.stream().anyMatch(t -> t.name.equals(m.name) && t.desc.equals(m.desc))) throw fail(target.name + " already has " + m.name);
                MethodNode copy = new MethodNode(m.access, m.name, m.desc, m.signature, m.exceptions.toArray(new String[0]));
                m.accept(new MethodRemapper(copy, new SimpleRemapper(mixin.name, target.name)));
                target.methods.add(copy);
                if ((m.access & ACC_SYNTHETIC) != 0) continue;
                Map<String, Object> inject = values(m.visibleAnnotations, INJECT, m.name);
                for (Object selector : (List<?>) inject.get("method")) inject(target, own, copy, (String) selector, Boolean.TRUE.equals(inject.get("cancellable")));
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    private static void inject(ClassNode owner, List<MethodNode> own, MethodNode handler, String selector, boolean cancellable) {
        String name = selector.contains("(") ? selector.substring(0, selector.indexOf('(')) : selector;
        boolean isStatic = (handler.access & ACC_STATIC) != 0;
        MethodNode target = null;
        for (MethodNode m : own) {
            if (!m.name.equals(name) || !(name + m.desc).startsWith(selector) || name.equals("<init>")) continue;
            List<Type> want = new ArrayList<>(List.of(Type.getArgumentTypes(m.desc)));
            want.add(Type.getObjectType(Type.getReturnType(m.desc).getSort() == Type.VOID ? CI : CIR));
            if (!want.equals(List.of(Type.getArgumentTypes(handler.desc))) || isStatic != ((m.access & ACC_STATIC) != 0)) continue;
            if (target != null) throw fail(owner.name + ": " + selector + " is ambiguous");
            target = m;
        }
        if (target == null) throw fail(owner.name + ": no method " + selector + " for handler " + handler.name + handler.desc);
        Type ret = Type.getReturnType(target.desc);
        String ci = ret.getSort() == Type.VOID ? CI : CIR;
        int cb = target.maxLocals;
        // cb = new CallbackInfo[Returnable](name, cancellable); handler([this,] args..., cb)
        InsnList code = list(new TypeInsnNode(NEW, ci), new InsnNode(DUP), new LdcInsnNode(target.name),
                new InsnNode(cancellable ? ICONST_1 : ICONST_0), new MethodInsnNode(INVOKESPECIAL, ci, "<init>", "(Ljava/lang/String;Z)V", false),
                new VarInsnNode(ASTORE, cb));
        if (!isStatic) code.add(new VarInsnNode(ALOAD, 0));
        List<Object> frame = new ArrayList<>(isStatic ? List.of() : List.of(owner.name));
        int slot = isStatic ? 0 : 1;
        for (Type arg : Type.getArgumentTypes(target.desc)) {
            code.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
            slot += arg.getSize();
            int sort = arg.getSort();
            frame.add(sort <= Type.INT ? INTEGER : sort == Type.FLOAT ? FLOAT : sort == Type.LONG ? LONG : sort == Type.DOUBLE ? DOUBLE : arg.getInternalName());
        }
        code.add(list(new VarInsnNode(ALOAD, cb), new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner.name, handler.name, handler.desc, false)));
        if (cancellable) {
            // if (cb.isCancelled()) return cb.getReturnValue[Z|I|...]();  (cast for objects)
            LabelNode proceed = new LabelNode();
            code.add(list(new VarInsnNode(ALOAD, cb), new MethodInsnNode(INVOKEVIRTUAL, ci, "isCancelled", "()Z", false), new JumpInsnNode(IFEQ, proceed)));
            if (ret.getSort() != Type.VOID) {
                boolean primitive = ret.getSort() < Type.ARRAY;
                code.add(list(new VarInsnNode(ALOAD, cb), new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue" + (primitive ? ret.getDescriptor() : ""),
                        "()" + (primitive ? ret.getDescriptor() : "Ljava/lang/Object;"), false)));
                if (!primitive) code.add(new TypeInsnNode(CHECKCAST, ret.getInternalName()));
            }
            code.add(list(new InsnNode(ret.getOpcode(IRETURN)), proceed,
                    new FrameNode(F_NEW, frame.size(), frame.toArray(), 0, new Object[0]), new InsnNode(NOP)));
        }
        target.instructions.insert(code);
        target.maxLocals = cb + 1;
    }

    private static InsnList list(AbstractInsnNode... insns) {
        InsnList list = new InsnList();
        for (AbstractInsnNode insn : insns) list.add(insn);
        return list;
    }

    private byte[] bytes(String resource) {
        try (InputStream in = Objects.requireNonNull(classPath.getResourceAsStream(resource), resource)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
        return node;
    }

    /** The values of the annotation of the given type among these; fails if there is none. */
    private static Map<String, Object> values(List<?> annotations, String desc, String where) {
        AnnotationNode annotation = (annotations == null ? List.<AnnotationNode>of() : annotations).stream().map(a -> (AnnotationNode) a)
                .filter(a -> a.desc.equals(desc)).findFirst().orElseThrow(() -> fail(where + ": needs " + desc));
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
        }
        return values;
    }

    private static IllegalStateException fail(String message) {
        return new IllegalStateException("mixin: " + message);
    }
}
