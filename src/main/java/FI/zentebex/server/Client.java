package FI.zentebex.server;

/**
 * Client.
 */
class Client
{
	/**
	 * Number of user's simultaneous connections to server.
	 */
	int connections;

}
