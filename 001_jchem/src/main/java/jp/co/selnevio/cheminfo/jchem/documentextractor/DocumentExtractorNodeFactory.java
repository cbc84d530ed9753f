/*
 * Registers the document extractor node with KNIME. It hands out a new DocumentExtractorNodeModel
 * on each createNodeModel call and a DocumentExtractorNodeDialog for settings. It declares zero
 * views, so createNodeView has nothing to build.
 */
package jp.co.selnevio.cheminfo.jchem.documentextractor;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the document extractor node.
 */
public final class DocumentExtractorNodeFactory 
        extends NodeFactory<DocumentExtractorNodeModel> {


    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentExtractorNodeModel createNodeModel() {
        return new DocumentExtractorNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<DocumentExtractorNodeModel> createNodeView(final int viewIndex, final DocumentExtractorNodeModel nodeModel) {
        // With getNrNodeViews reporting zero views, null is returned for whatever index is asked.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new DocumentExtractorNodeDialog();
    }

}
