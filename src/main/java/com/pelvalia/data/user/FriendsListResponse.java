/*
 * Parses a friends-list reply into a Response whose common fields come from Response.parse. Only
 * when that result is successful does it read the listed friends and split them into two lists by
 * their layar_friend flag.
 */
package com.pelvalia.data.user;

import com.pelvalia.data.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsListResponse extends Response
{
    public ArrayList<Friend> friendsOnLayar;
    public ArrayList<Friend> friendsOnSource;

    /**
     * Parses Response from JSON data
     *
     * @throws org.json.JSONException when serialization could not be executed
     */
    public static Response parse(JSONObject response) throws JSONException
    {
        // Returns the same object as parseSpecific, typed as the base Response.
        return parseSpecific(response);
    }

    public static FriendsListResponse parseSpecific(JSONObject jReponse) throws JSONException
    {
        final Response response = Response.parse(jReponse);
        final FriendsListResponse resultResponse = new FriendsListResponse(response);

        // When the result is not successful, both lists stay null rather than empty.
        if (resultResponse.isSuccessful())
        {
            resultResponse.friendsOnLayar = new ArrayList<Friend>();
            resultResponse.friendsOnSource = new ArrayList<Friend>();
            final JSONArray friends = jReponse.getJSONArray("");
            final int N = friends.length();
            for (int i = 0 ; i < N; i++)
            {
                final Friend friend = Friend.parse(friends.getJSONObject(i));
                // Each friend goes to exactly one list: friendsOnLayar when the flag is true,
                // friendsOnSource otherwise.
                if (friend.isOnLayar)
                {
                    resultResponse.friendsOnLayar.add(friend);
                } else
                {
                    resultResponse.friendsOnSource.add(friend);
                }
            }
        }

        return resultResponse;
    }

    public FriendsListResponse(int responseCode)
    {
        super(responseCode);
    }

    public FriendsListResponse(Response response)
    {
        super(response);
    }

}
