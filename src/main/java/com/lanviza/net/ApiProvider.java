package com.lanviza.net;

public class ApiProvider {

	protected ApiClient apiClient;

	public ApiProvider(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public ApiProvider() {}

    /**
     * Builds a new client on every call; the apiClient field is not used here.
     */
    public ApiClient createClient(String serverUrl) {
		return new ApiClient(serverUrl);
	}
}
