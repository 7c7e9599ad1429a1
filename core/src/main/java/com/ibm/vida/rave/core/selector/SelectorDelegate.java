package com.ibm.vida.rave.core.selector;

import com.ibm.vida.rave.core.ExtensionFactory;

/**
 * A selection extension registered with {@link Selector#extension(String, ExtensionFactory)}: a Selector of
 * the extension's kind holding the nodes of the selection it is made from (its delegate), whose operators
 * produce selections of the same kind.
 */
public abstract class SelectorDelegate extends Selector {

    private Selector delegate;

    private final ExtensionFactory<Selector> delegateFactory = new ExtensionFactory<Selector>() {
        public Selector create() {
            // Wraps a new empty Selector, so selections built through getSelectorFactory are of
            // this extension's kind, not plain Selectors.
            return SelectorDelegate.this.create(new Selector());
        }
    };

    /**
     * @param delegate the selection to take the nodes of
     * @return a new selection of this extension's kind holding the nodes of the delegate
     */
    protected abstract Selector create(Selector delegate);

    /**
     * Takes the groups of the selection.
     *
     * @param delegate the selection this one extends
     * @return this selection
     */
    public Selector setDelegate(Selector delegate) {
        this.delegate = delegate;
        initWithSelector(delegate);
        return this;
    }

    @Override
    protected ExtensionFactory<Selector> getSelectorFactory() {
        return delegateFactory;
    }

    /** @return the enter selection of the data join this selection (or its delegate) results from */
    @Override
    public Selector enter() {
        Selector enter = super.enter();
        // The enter selection may be held only by the delegate; fall back to it when this
        // selection has none and a delegate was set.
        return enter == null && delegate != null ? delegate.enter() : enter;
    }

    /** @return the exit selection of the data join this selection (or its delegate) results from */
    @Override
    public Selector exit() {
        Selector exit = super.exit();
        // Same fallback to the delegate as enter().
        return exit == null && delegate != null ? delegate.exit() : exit;
    }
}
