package cn.zalleno.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Turn-aware shortest path: a search state is a node together with the edge it was reached by, so
 * turn permissions and turn costs can depend on the incoming edge.
 */
public final class TurnAwareSearch {
    private TurnAwareSearch() {}

    public interface Graph<N, E> {
        Iterable<E> edges(N node);

        N to(E edge);

        double meters(E edge);

        double seconds(E edge);

        /** Filters the first hop when the search starts without an incoming edge. */
        boolean startAllowed(N at, E outgoing);

        boolean allowed(N from, E outgoing);

        boolean transitionAllowed(N previous, N at, E incoming, E outgoing);

        double transition(N previous, N at, E incoming, E outgoing);
    }

    /** nodes runs from source to target; edges has one entry fewer. */
    public static final class Path<N, E> {
        public final List<N> nodes;
        public final List<E> edges;

        Path(List<N> nodes, List<E> edges) {
            this.nodes = nodes;
            this.edges = edges;
        }
    }

    private static final class Label<N, E> {
        final N node;
        final N previous;
        final E incoming;
        final Label<N, E> parent;
        final double seconds;
        final double meters;

        Label(N node, N previous, E incoming, Label<N, E> parent, double seconds, double meters) {
            this.node = node;
            this.previous = previous;
            this.incoming = incoming;
            this.parent = parent;
            this.seconds = seconds;
            this.meters = meters;
        }
    }

    /**
     * Returns the cheapest path under model, or null when target cannot be reached. With
     * startIncoming set, the search begins as if it had arrived at source over that edge from
     * startFrom, so turn rules apply to the first hop. Interrupting the thread cancels the search.
     */
    public static <N, E> Path<N, E> find(N source, N target, E startIncoming, N startFrom,
                                         Graph<N, E> graph, TravelTimeModel model) {
        PriorityQueue<Label<N, E>> queue = new PriorityQueue<>(
                (a, b) -> model.compare(a.seconds, a.meters, b.seconds, b.meters));
        Set<Object> settled = new HashSet<>();
        Object start = new Object();
        queue.add(new Label<>(source, startIncoming == null ? null : startFrom, startIncoming,
                null, 0, 0));
        while (!queue.isEmpty()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Route calculation cancelled");
            }
            Label<N, E> label = queue.poll();
            if (!settled.add(label.parent == null ? start : label.incoming)) continue;
            if (label.node.equals(target)) return path(label);
            for (E edge : graph.edges(label.node)) {
                if (settled.contains(edge)) continue;
                if (label.parent == null && startIncoming == null
                        ? !graph.startAllowed(label.node, edge)
                        : !graph.transitionAllowed(label.previous, label.node, label.incoming, edge)) {
                    continue;
                }
                if (!graph.allowed(label.node, edge)) continue;
                double turn = label.incoming == null ? 0
                        : graph.transition(label.previous, label.node, label.incoming, edge);
                queue.add(new Label<>(graph.to(edge), label.node, edge, label,
                        label.seconds + turn + graph.seconds(edge), label.meters + graph.meters(edge)));
            }
        }
        return null;
    }

    private static <N, E> Path<N, E> path(Label<N, E> last) {
        List<N> nodes = new ArrayList<>();
        List<E> edges = new ArrayList<>();
        for (Label<N, E> label = last; label != null; label = label.parent) {
            nodes.add(label.node);
            if (label.parent != null) edges.add(label.incoming);
        }
        Collections.reverse(nodes);
        Collections.reverse(edges);
        return new Path<>(nodes, edges);
    }
}
