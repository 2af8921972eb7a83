package FI.zentebex.server;

/**
 * Simple empty command adapter to be extended by those command classes that
 * only need to implement a single call-back method.
 */
class CommandAdapter
{
    void execute(W3Manager manager) throws Exception
    {
    }
}
