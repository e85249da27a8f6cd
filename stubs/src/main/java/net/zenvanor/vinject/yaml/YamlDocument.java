// Stand-in for the maker's vinject runtime (net.zenvanor.vinject): one YAML file, kept as a SnakeYAML node tree.
package net.zenvanor.vinject.yaml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A YAML file as plain Java ({@link #plain()}) and as a node tree with comments ({@link #root()}, for writing). */
public final class YamlDocument {

    private final MappingNode root;
    private final Map<?, ?> plain;

    private YamlDocument(MappingNode root, Map<?, ?> plain) {
        this.root = root;
        this.plain = plain;
    }

    /** A fresh SnakeYAML instance (they are not thread-safe) that keeps comments. */
    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setWidth(4096);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    /** Reads a file; a missing or empty file gives an empty document. Throws if it is not a mapping. */
    public static YamlDocument load(File file) throws IOException {
        if (!file.isFile()) {
            return empty();
        }
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        Yaml yaml = yaml();
        Node node;
        Object plain;
        try {
            node = yaml.compose(new StringReader(text));
            plain = yaml.load(text);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (node == null) {
            return empty();
        }
        if (!(node instanceof MappingNode mapping) || !(plain instanceof Map<?, ?> map)) {
            throw new IOException("the top level is not a mapping");
        }
        return new YamlDocument(mapping, map);
    }

    private static YamlDocument empty() {
        return new YamlDocument(emptyMapping(), new LinkedHashMap<>());
    }

    public static MappingNode emptyMapping() {
        return new MappingNode(Tag.MAP, new ArrayList<>(), DumperOptions.FlowStyle.BLOCK);
    }

    public MappingNode root() {
        return root;
    }

    /** The file's content as loaded (before any edit of the node tree). */
    public Map<?, ?> plain() {
        return plain;
    }

    public void save(File file) throws IOException {
        StringWriter out = new StringWriter();
        yaml().serialize(root, out);
        Files.writeString(file.toPath(), out.toString(), StandardCharsets.UTF_8);
    }

    /** Text of a scalar key node, or null. */
    public static String keyText(NodeTuple tuple) {
        return tuple.getKeyNode() instanceof ScalarNode s ? s.getValue() : null;
    }

    /** Replaces the value of {@code old} (keeping key and comments), or appends the key with {@code comments} above. */
    public static void put(MappingNode node, NodeTuple old, String key, Object plainValue, String[] comments) {
        Yaml yaml = yaml();
        Node value = plainValue instanceof Node ready ? ready : yaml.represent(plainValue);
        List<NodeTuple> tuples = node.getValue();
        if (old != null) {
            tuples.set(tuples.indexOf(old), new NodeTuple(old.getKeyNode(), value));
            return;
        }
        Node keyNode = yaml.represent(key);
        if (comments != null) {
            List<CommentLine> lines = new ArrayList<>();
            for (String line : comments) {
                lines.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
            }
            keyNode.setBlockComments(lines);
        }
        tuples.add(new NodeTuple(keyNode, value));
    }
}
