package app.mock.events;

import ge.devtool.app.model.MockGroup;
import ge.devtool.app.model.NetworkMock;

import java.util.List;

public interface MockChangeListener{

	void addMock(NetworkMock networkMock);
	
	void removeMock(NetworkMock networkMock);

	void addMockName(String item);
	
	void addMocks(List<NetworkMock> networkMocks);

	void removeMockName(String item);

	void addGroup(MockGroup mockGroup);

	void removeGroup(MockGroup mockGroup);

	/**
	 * Only the previous name is passed; this callback never receives the new name.
	 */
	void renameMock(String oldName);
	
}
