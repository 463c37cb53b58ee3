/*
 * Callback contract for mock and group changes: additions and updates pass whole objects, while
 * removals and restarts pass only a string id.
 */
package app.mock.events;

import ge.devtool.app.model.MockGroup;
import ge.devtool.app.model.NetworkMock;

import java.util.List;

public interface MockChangeListener{

	void addMock(NetworkMock networkMock);
	
	void updateMock(NetworkMock networkMock);

	void removeMock(String id);
	
	void replaceMocks(List<NetworkMock> networkMocks);

	void restartMock(String id);

	void addGroup(MockGroup mockGroup);

	void updateGroup(MockGroup mockGroup);

	void removeGroup(String groupId);
	
}
