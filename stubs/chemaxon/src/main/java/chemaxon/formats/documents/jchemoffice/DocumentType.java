package chemaxon.formats.documents.jchemoffice;

/**
 * Stand-in for the library's Office document kinds: a Word (.docx) or a PowerPoint (.pptx) file.
 */
public enum DocumentType {
	Word, PPT
}
