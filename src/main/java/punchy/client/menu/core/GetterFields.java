/*
 * Resolves a getter to the field it reads by inspecting bytecode with ASM. field obtains the
 * SerializedLambda through writeReplace, which names the implementation method. follow loads that
 * method's class file, checks the shape of its instructions, and either returns the GETFIELD
 * target or recurses into a no-argument call, up to DEPTH levels. method and declared each walk
 * superclasses to find the body and the field.
 */
package punchy.client.menu.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Finds the field a plain getter returns, from the getter's bytecode: the method behind a
 * serializable method reference (or a lambda that only calls a getter) must read one field of
 * its receiver and return it.
 */
public final class GetterFields {

    /** A getter, serializable so that the method behind it can be read back. */
    @FunctionalInterface
    public interface Getter<T> extends Serializable {
        Object get(T owner);
    }

    /** How many calls deep a getter may hand on to another getter. */
    private static final int DEPTH = 4;

    private GetterFields() {
    }

    /** The field {@code getter} returns; thrown when the method is not a plain getter. */
    public static <T> Field field(Class<T> owner, Getter<T> getter) throws ReflectiveOperationException, IOException {
        // Serializable lambdas carry a writeReplace method; a Getter built from an ordinary class
        // has none and throws NoSuchMethodException here.
        Method writeReplace = getter.getClass().getDeclaredMethod("writeReplace");
        writeReplace.setAccessible(true);
        SerializedLambda lambda = (SerializedLambda) writeReplace.invoke(getter);
        // A class from the bootstrap loader reports a null loader, and the getter's own loader is
        // used instead.
        ClassLoader loader = owner.getClassLoader() != null ? owner.getClassLoader() : getter.getClass().getClassLoader();
        return follow(loader, lambda.getImplClass(), lambda.getImplMethodName(), lambda.getImplMethodSignature(), DEPTH);
    }

    private static Field follow(ClassLoader loader, String owner, String name, String desc, int depth)
            throws ReflectiveOperationException, IOException {
        MethodNode method = method(loader, owner, name, desc);
        List<AbstractInsnNode> code = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) {
            // Labels, line numbers and frames have opcode -1 and are dropped, which leaves only
            // the real instructions.
            if (insn.getOpcode() >= 0) {
                code.add(insn);
            }
        }
        // The body must be: load the receiver, read (or get) one value, convert it at most, return.
        int last = code.size() - 1;
        // The body "aload_0; getfield x; areturn" has last = 2 and passes, while a two-instruction
        // body fails the check last < 2.
        if (last < 2 || !(code.get(0) instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD || load.var != 0
                || code.get(last).getOpcode() < Opcodes.IRETURN || code.get(last).getOpcode() > Opcodes.ARETURN) {
            throw new NoSuchFieldException(owner + "." + name + " is not a plain getter");
        }
        // Between the read and the return only valueOf boxing calls and casts may appear. An
        // example is "aload_0; getfield count I; invokestatic Integer.valueOf; areturn".
        for (int i = 2; i < last; i++) {
            AbstractInsnNode insn = code.get(i);
            boolean boxing = insn instanceof MethodInsnNode call && call.owner.startsWith("java/lang/")
                    && call.name.equals("valueOf");
            if (!boxing && insn.getOpcode() != Opcodes.CHECKCAST) {
                throw new NoSuchFieldException(owner + "." + name + " is not a plain getter");
            }
        }
        AbstractInsnNode read = code.get(1);
        if (read instanceof FieldInsnNode get && get.getOpcode() == Opcodes.GETFIELD) {
            // The class is loaded without being initialized, and declared also searches
            // superclasses, because the GETFIELD owner may be a subclass of the class that
            // declares the field.
            return declared(Class.forName(get.owner.replace('/', '.'), false, loader), get.name);
        }
        // A body that only calls another no-argument instance method on the receiver is followed;
        // static calls are rejected because they take no receiver.
        if (read instanceof MethodInsnNode call && call.getOpcode() != Opcodes.INVOKESTATIC
                && call.desc.startsWith("()") && depth > 0) {
            // Each hop costs one level, so with DEPTH 4 a fifth nested call ends in
            // NoSuchFieldException.
            return follow(loader, call.owner, call.name, call.desc, depth - 1);
        }
        throw new NoSuchFieldException(owner + "." + name + " is not a plain getter");
    }

    /** The method as declared in {@code owner} or the nearest superclass that declares it. */
    private static MethodNode method(ClassLoader loader, String owner, String name, String desc)
            throws IOException, NoSuchMethodException {
        for (String type = owner; type != null; ) {
            ClassNode node = new ClassNode();
            try (InputStream in = loader.getResourceAsStream(type + ".class")) {
                if (in == null) {
                    // A class file that cannot be found ends the walk, which leads to
                    // NoSuchMethodException.
                    break;
                }
                new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
            for (MethodNode method : node.methods) {
                // Declarations without a body, such as abstract or native ones, are skipped and
                // the walk moves up to the superclass.
                if (method.name.equals(name) && method.desc.equals(desc) && method.instructions.size() > 0) {
                    return method;
                }
            }
            // java/lang/Object has no superName, which ends the loop.
            type = node.superName;
        }
        throw new NoSuchMethodException(owner + "." + name + desc);
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
