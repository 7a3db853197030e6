/*
 * Serves a leaf whose data travels inside the pointer itself as a string plus an encoding name.
 * Reads turn that string into bytes, while writes and removals have nothing to store or delete. It
 * takes part in composite reads and writes as the LeafRepository selected for its repository type.
 */
package com.netflix.hermes.repository;

import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.data.Content;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.data.DataEntryUtil;
import com.netflix.hermes.data.DataPointer;
import com.netflix.hermes.data.DirectDataPointer;
import com.netflix.hermes.data.MetaData;
import com.netflix.hermes.exception.ContentNotFoundException;
import com.netflix.hermes.exception.EntityExistsException;
import com.netflix.hermes.exception.EntityNotFoundException;
import com.netflix.hermes.exception.RepositoryReadException;
import com.netflix.hermes.exception.RepositoryWriteException;
import com.netflix.platform.util.Base64Util;

import java.nio.charset.Charset;

import javax.inject.Inject;

/**
 * DirectRepository returns the content contained in the data pointer directly.
 * 
 */
@FineGrainedLazySingleton
class DirectRepository extends LeafRepository {

    @Inject
    public DirectRepository(DirectoryStore directoryStore, DataEntryUtil dataEntryUtil) {
        super(directoryStore, dataEntryUtil);
    }

    /**
     * Since DirectRepository just returns the content contained
     * in the data pointer, MetaData information is not needed.
     * So just ignore the metaData parameter even though it's not null.
     */
    @Override
    protected Content getContent(DataPointer pointer, GetOption option, MetaData metaData)
                throws ContentNotFoundException, RepositoryReadException {
        DirectDataPointer directPointer = (DirectDataPointer)pointer;
        byte[] contentBytes = null;
        // The encoding name is compared with the base64 constant's enum name, and any other value
        // is treated as a charset name. For example, encoding "UTF-8" with data "abc" yields the
        // three bytes 0x61 0x62 0x63.
        if (directPointer.getEncoding().equals(DirectDataPointer.Encoding.base64.name())) {
            contentBytes = Base64Util.decodeToByteArray(directPointer.getDataString());
        } else {
            // An unknown or illegal charset name makes Charset.forName throw an unchecked
            // exception rather than one of the declared ones.
            Charset charset = Charset.forName(directPointer.getEncoding());
            contentBytes = directPointer.getDataString().getBytes(charset);
        }

        return new Content(contentBytes);
    }

    @Override
    protected PutResult putContent(DataPointer pointer, DataEntry entry)
            throws EntityExistsException, RepositoryWriteException {
        // The data already lives in the pointer, so nothing is uploaded and the shared default
        // result is returned for every entry.
        return PutResult.DEFAULT_PUT_RESULT;
    }

    @Override
    protected void removeContent(DataPointer pointer, MetaData metaData)
            throws EntityNotFoundException, RepositoryWriteException {
        // NOP
    }
}
