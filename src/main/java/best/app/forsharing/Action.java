/*
 * Enumerates the kinds of user action the program tells apart, covering transfer, navigation,
 * bookmark, file and archive operations.
 */
package best.app.forsharing;

public enum Action
{
    TRANSFER,     
    PASTE,        
    REFRESH,      
    ENTER,        
    BACK,
    GOTO,
    HOME,
    BOOKMARK,
    SEND,
    DELETE,
    DISCONNECT,
    CREATEPATH,
    RENAME,
    SEARCH,
    SORT,
    TEMPORARY,
    STREAMING,
    INFO,
    O_ARCHIVE,
    N_ARCHIVE,
    T_ARCHIVE,
    E_ARCHIVE
}
